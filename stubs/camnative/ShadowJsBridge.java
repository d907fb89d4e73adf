/*
 * Stand-in for the native JavaScript engine behind com.seldetor.form.JsBridge (part of the native
 * library that is not available here): a Robolectric shadow that runs the form scripts in Mozilla
 * Rhino. The scripts see the objects of the usual form-script model that the app's forms use: the
 * document (this, with getField), `event` (the state kept by ShadowEvent), `app`, `util`, field
 * objects, and the AF* format, keystroke, validate and calculate functions. Like the native engine,
 * it calls back into com.seldetor.form.JsCallback for fields, alerts and predefined strings.
 */
package camnative;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.seldetor.form.JsBridge", isInAndroidSdk = false)
public class ShadowJsBridge {

	/** The objects the scripts see; defined again on refresh, so one document's scripts can't break them for the next. */
	private static final String HOST = """
			var __cb = Packages.com.seldetor.form.JsCallback;
			var __ev = Packages.camnative.ShadowEvent;
			function __str(v) { return v == null ? "" : String(v); }
			function __fieldValue(id) { return __str(__cb.callback_GetFieldValueById(id)); }

			function Field(id) { this.__id = id; }
			Object.defineProperty(Field.prototype, "value", {
			  get: function () {
			    var v = __fieldValue(this.__id);
			    return v.trim() !== "" && isFinite(Number(v)) ? Number(v) : v;
			  },
			  set: function (v) { __cb.callback_SetFieldValueById(this.__id, __str(v)); }
			});
			Object.defineProperty(Field.prototype, "valueAsString", { get: function () { return __fieldValue(this.__id); } });
			Object.defineProperty(Field.prototype, "defaultValue", { get: function () { return __str(__cb.callback_GetFieldDefaultValueById(this.__id)); } });
			Object.defineProperty(Field.prototype, "name", { get: function () { return __str(__cb.callback_FindFieldById(this.__id)); } });
			Field.prototype.getArray = function () {
			  var ids = __cb.callback_GetFieldArrayById(this.__id), list = [];
			  for (var i = 0; i < ids.length; i++) list.push(new Field(String(ids[i])));
			  return list;
			};

			function getField(name) {
			  var id = __str(__cb.callback_FindFieldByName(__str(name)));
			  return id === "" ? null : new Field(id);
			}

			var event = {};
			Object.defineProperty(event, "value", { get: function () { return __str(__ev.eventValue()); }, set: function (v) { __ev.setEventValue(__str(v)); } });
			Object.defineProperty(event, "change", { get: function () { return __str(__ev.eventChange()); }, set: function (v) { __ev.setEventChange(__str(v)); } });
			Object.defineProperty(event, "changeEx", { get: function () { return __str(__ev.eventChange()); } });
			Object.defineProperty(event, "selStart", { get: function () { return __ev.selStart(); } });
			Object.defineProperty(event, "selEnd", { get: function () { return __ev.selEnd(); } });
			Object.defineProperty(event, "willCommit", { get: function () { return __ev.willCommit(); } });
			Object.defineProperty(event, "rc", { get: function () { return __ev.eventRc(); }, set: function (v) { __ev.setEventRc(!!v); } });
			Object.defineProperty(event, "target", { get: function () { var id = __str(__ev.eventTarget()); return id === "" ? null : new Field(id); } });
			Object.defineProperty(event, "targetName", { get: function () { var t = event.target; return t == null ? "" : t.name; } });

			var app = {
			  alert: function (msg) {
			    if (msg != null && typeof msg === "object" && msg.cMsg !== undefined) msg = msg.cMsg;
			    if (!__ev.silenceErrors()) __cb.callback_Alert(__str(msg));
			    return 1;
			  },
			  beep: function () {}
			};

			function __predefined(key) { return __str(__cb.callback_GetPredefinedString(key)); }
			function __names(key) {
			  var info = __predefined(key), re = /([^\\[\\]]+)\\[(\\d+)\\]/g, m, list = [];
			  while ((m = re.exec(info)) !== null) list.push({ name: m[1], number: Number(m[2]) });
			  return list;
			}
			function __pad(n, len) { n = String(n); while (n.length < len) n = "0" + n; return n; }

			var util = {
			  printd: function (format, date) {
			    if (!(date instanceof Date)) return "";
			    var months = __names("IDS_MONTH_INFO"), days = __names("IDS_DAY_INFO");
			    var monthName = months.length >= 12 ? months[date.getMonth()].name : String(date.getMonth() + 1);
			    var dayName = days.length >= 7 ? days[date.getDay()].name : String(date.getDay() + 1);
			    var h = date.getHours(), h12 = h % 12 === 0 ? 12 : h % 12;
			    var ampm = h < 12 ? __predefined("IDS_AM") : __predefined("IDS_PM");
			    return String(format).replace(/yyyy|yy|mmmm|mmm|mm|m|dddd|ddd|dd|d|HH|H|hh|h|MM|M|ss|s|tt|t/g, function (t) {
			      switch (t) {
			        case "yyyy": return String(date.getFullYear());
			        case "yy": return __pad(date.getFullYear() % 100, 2);
			        case "mmmm": return monthName;
			        case "mmm": return monthName.substring(0, 3);
			        case "mm": return __pad(date.getMonth() + 1, 2);
			        case "m": return String(date.getMonth() + 1);
			        case "dddd": return dayName;
			        case "ddd": return dayName.substring(0, 3);
			        case "dd": return __pad(date.getDate(), 2);
			        case "d": return String(date.getDate());
			        case "HH": return __pad(h, 2);
			        case "H": return String(h);
			        case "hh": return __pad(h12, 2);
			        case "h": return String(h12);
			        case "MM": return __pad(date.getMinutes(), 2);
			        case "M": return String(date.getMinutes());
			        case "ss": return __pad(date.getSeconds(), 2);
			        case "s": return String(date.getSeconds());
			        case "tt": return ampm;
			        case "t": return ampm.substring(0, 1);
			      }
			      return t;
			    });
			  },
			  scand: function (format, text) { return AFParseDateEx(text, format); },
			  printf: function (format) {
			    var args = arguments, next = 1;
			    var seps = { ",0": [",", "."], ",1": ["", "."], ",2": [".", ","], ",3": ["", ","] };
			    return String(format).replace(/%(,[0-3])?([+ 0]*)(\\d*)(?:\\.(\\d+))?([dfsx%])/g, function (all, sep, flags, width, prec, conv) {
			      if (conv === "%") return "%";
			      var v = args[next++], s;
			      if (conv === "s") s = __str(v);
			      else if (conv === "x") s = Math.floor(Number(v)).toString(16);
			      else {
			        var n = Number(v), style = seps[sep] || ["", "."];
			        s = conv === "d" ? String(Math.trunc(n)) : n.toFixed(prec === undefined ? 6 : Number(prec));
			        s = __group(s, style[0], style[1]);
			        if (flags.indexOf("+") >= 0 && n >= 0) s = "+" + s;
			      }
			      while (width && s.length < Number(width)) s = (flags.indexOf("0") >= 0 && conv !== "s" ? "0" : " ") + s;
			      return s;
			    });
			  }
			};

			function __group(s, sep, dot) {
			  var neg = s.charAt(0) === "-", parts = (neg ? s.substring(1) : s).split(".");
			  var digits = parts[0].replace(/\\B(?=(\\d{3})+(?!\\d))/g, sep);
			  return (neg ? "-" : "") + digits + (parts.length > 1 ? dot + parts[1] : "");
			}
			""";

	/** The AF functions, for those an assets library has not defined. */
	private static final String AF = """
			if (typeof AFMakeNumber === "undefined") AFMakeNumber = function (value) {
			  if (typeof value === "number") return value;
			  var s = __str(value).trim();
			  if (s === "") return null;
			  var negative = /^\\(.*\\)$/.test(s);
			  var t = s.replace(/[^0-9,.\\-+]/g, "");
			  if (t.indexOf(".") < 0 && /,\\d{1,2}$/.test(t)) t = t.replace(/,(?=\\d{1,2}$)/, ".").replace(/,/g, "");
			  else t = t.replace(/,/g, "");
			  var n = parseFloat(t);
			  if (isNaN(n)) return null;
			  return negative ? -Math.abs(n) : n;
			};

			if (typeof AFMergeChange === "undefined") AFMergeChange = function (e) {
			  if (e.willCommit) return e.value;
			  var v = e.value, start = Math.min(e.selStart, e.selEnd), end = Math.max(e.selStart, e.selEnd);
			  start = Math.max(0, Math.min(start, v.length));
			  end = Math.max(start, Math.min(end, v.length));
			  return v.substring(0, start) + e.change + v.substring(end);
			};

			function __formatNumber(n, nDec, sepStyle) {
			  var seps = [[",", "."], ["", "."], [".", ","], ["", ","], ["'", "."]][sepStyle] || [",", "."];
			  var s = Math.abs(n).toFixed(Math.max(0, nDec || 0));
			  return __group(s, seps[0], seps[1]);
			}

			if (typeof AFNumber_Format === "undefined") AFNumber_Format = function (nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
			  var n = AFMakeNumber(event.value);
			  if (n === null) { event.value = ""; return; }
			  var s = __formatNumber(n, nDec, sepStyle);
			  if (strCurrency) s = bCurrencyPrepend ? strCurrency + s : s + strCurrency;
			  if (n < 0) s = negStyle === 2 || negStyle === 3 ? "(" + s + ")" : "-" + s;
			  event.value = s;
			};

			if (typeof AFNumber_Keystroke === "undefined") AFNumber_Keystroke = function (nDec, sepStyle) {
			  if (event.willCommit) {
			    if (__str(event.value).trim() !== "" && AFMakeNumber(event.value) === null) {
			      app.alert(__predefined("IDS_INVALID_VALUE"));
			      event.rc = false;
			    }
			  } else if (!/^[0-9.,'\\-+ ]*$/.test(event.change)) {
			    app.beep(0);
			    event.rc = false;
			  }
			};

			if (typeof AFPercent_Format === "undefined") AFPercent_Format = function (nDec, sepStyle, bPercentPrepend) {
			  var n = AFMakeNumber(event.value);
			  if (n === null) { event.value = ""; return; }
			  var s = (n < 0 ? "-" : "") + __formatNumber(n * 100, nDec, sepStyle);
			  event.value = bPercentPrepend ? "%" + s : s + "%";
			};

			if (typeof AFPercent_Keystroke === "undefined") AFPercent_Keystroke = function (nDec, sepStyle) {
			  AFNumber_Keystroke(nDec, sepStyle);
			};

			if (typeof AFParseDateEx === "undefined") AFParseDateEx = function (text, format) {
			  text = __str(text);
			  var tokens = String(format).match(/y+|m+|d+|H+|h+|M+|s+|t+/g) || [];
			  var parts = text.match(/\\d+|[A-Za-z\\u00C0-\\uFFFF]+/g) || [];
			  var months = __names("IDS_MONTH_INFO");
			  var now = new Date(), year = now.getFullYear(), month = now.getMonth() + 1, day = 1;
			  var hour = 0, minute = 0, second = 0, pm = null, p = 0;
			  for (var i = 0; i < tokens.length; i++) {
			    var t = tokens[i], c = t.charAt(0);
			    if (c === "d" && t.length > 2) continue;
			    while (p < parts.length && !/^\\d+$/.test(parts[p]) && !((c === "m" && t.length > 2) || c === "t")) p++;
			    if (p >= parts.length) return (c === "H" || c === "h" || c === "M" || c === "s" || c === "t") && i > 0 ? __date(year, month, day, hour, minute, second, pm) : null;
			    var part = parts[p++];
			    if (c === "m" && t.length > 2) {
			      var found = null;
			      for (var k = 0; k < months.length && found === null; k++)
			        if (months[k].name.toLowerCase().indexOf(part.toLowerCase()) === 0 && part.length >= 3) found = months[k].number;
			      if (found === null && /^\\d+$/.test(part)) found = Number(part);
			      if (found === null) return null;
			      month = found;
			    } else if (c === "t") {
			      pm = part.toLowerCase().charAt(0) === __predefined("IDS_PM").toLowerCase().charAt(0);
			    } else {
			      var n = Number(part);
			      if (c === "y") year = part.length <= 2 ? (n < 50 ? 2000 + n : 1900 + n) : n;
			      else if (c === "m") month = n;
			      else if (c === "d") day = n;
			      else if (c === "H" || c === "h") hour = n;
			      else if (c === "M") minute = n;
			      else if (c === "s") second = n;
			    }
			  }
			  return __date(year, month, day, hour, minute, second, pm);
			};

			function __date(year, month, day, hour, minute, second, pm) {
			  if (pm === true && hour < 12) hour += 12;
			  if (pm === false && hour === 12) hour = 0;
			  var d = new Date(year, month - 1, day, hour, minute, second);
			  if (d.getMonth() !== month - 1 || d.getDate() !== day || hour > 23 || minute > 59 || second > 59) return null;
			  return d;
			}

			if (typeof AFDate_FormatEx === "undefined") AFDate_FormatEx = function (cFormat) {
			  var v = __str(event.value);
			  if (v === "") return;
			  var d = AFParseDateEx(v, cFormat);
			  if (d === null) { event.value = ""; return; }
			  event.value = util.printd(cFormat, d);
			};

			if (typeof AFDate_KeystrokeEx === "undefined") AFDate_KeystrokeEx = function (cFormat) {
			  if (event.willCommit && __str(event.value) !== "" && AFParseDateEx(event.value, cFormat) === null) {
			    app.alert(__predefined("IDS_INVALID_DATE") + event.targetName + __predefined("IDS_INVALID_DATE2") + cFormat);
			    event.rc = false;
			  }
			};

			var __dateFormats = ["m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
			  "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM"];
			var __timeFormats = ["HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt"];
			if (typeof AFDate_Format === "undefined") AFDate_Format = function (n) { AFDate_FormatEx(__dateFormats[n] || __dateFormats[0]); };
			if (typeof AFDate_Keystroke === "undefined") AFDate_Keystroke = function (n) { AFDate_KeystrokeEx(__dateFormats[n] || __dateFormats[0]); };
			if (typeof AFTime_Format === "undefined") AFTime_Format = function (n) { AFDate_FormatEx(__timeFormats[n] || __timeFormats[0]); };
			if (typeof AFTime_Keystroke === "undefined") AFTime_Keystroke = function (n) { AFDate_KeystrokeEx(__timeFormats[n] || __timeFormats[0]); };
			if (typeof AFTime_FormatEx === "undefined") AFTime_FormatEx = AFDate_FormatEx;
			if (typeof AFTime_KeystrokeEx === "undefined") AFTime_KeystrokeEx = AFDate_KeystrokeEx;

			var __specialMasks = ["99999", "99999-9999", "(999) 999-9999", "999-99-9999"];
			function __maskFits(value, mask) {
			  if (value.length !== mask.length) return false;
			  for (var i = 0; i < mask.length; i++) {
			    var m = mask.charAt(i), c = value.charAt(i);
			    if (m === "9" ? !/[0-9]/.test(c) : m === "A" ? !/[A-Za-z]/.test(c) : m === "O" ? !/[A-Za-z0-9]/.test(c) : m !== "X" && m !== c) return false;
			  }
			  return true;
			}
			function __applyMask(digits, mask) {
			  var out = "", k = 0;
			  for (var i = 0; i < mask.length; i++) out += mask.charAt(i) === "9" ? digits.charAt(k++) : mask.charAt(i);
			  return out;
			}

			if (typeof AFSpecial_Format === "undefined") AFSpecial_Format = function (psf) {
			  var mask = __specialMasks[psf], digits = __str(event.value).replace(/\\D/g, "");
			  if (mask === undefined || digits === "") return;
			  if (psf === 2 && digits.length === 7) mask = "999-9999";
			  if (digits.length === mask.replace(/[^9]/g, "").length) event.value = __applyMask(digits, mask);
			};

			if (typeof AFSpecial_Keystroke === "undefined") AFSpecial_Keystroke = function (psf) {
			  var mask = __specialMasks[psf];
			  if (mask === undefined) return;
			  if (event.willCommit) {
			    var digits = __str(event.value).replace(/\\D/g, "");
			    var need = mask.replace(/[^9]/g, "").length;
			    if (digits !== "" && digits.length !== need && !(psf === 2 && digits.length === 7)) {
			      app.alert(__predefined("IDS_INVALID_VALUE"));
			      event.rc = false;
			    }
			  } else if (!/^[0-9()\\- ]*$/.test(event.change)) {
			    event.rc = false;
			  }
			};

			if (typeof AFSpecial_KeystrokeEx === "undefined") AFSpecial_KeystrokeEx = function (mask) {
			  if (event.willCommit && __str(event.value) !== "" && !__maskFits(__str(event.value), String(mask))) {
			    app.alert(__predefined("IDS_INVALID_VALUE"));
			    event.rc = false;
			  }
			};

			if (typeof AFSimple_Calculate === "undefined") AFSimple_Calculate = function (cFunction, cFields) {
			  var names = typeof cFields === "string" ? cFields.split(",") : cFields, values = [];
			  for (var i = 0; i < names.length; i++) {
			    var field = getField(String(names[i]).trim());
			    if (field === null) continue;
			    var all = field.getArray();
			    for (var j = 0; j < all.length; j++) {
			      var n = AFMakeNumber(all[j].valueAsString);
			      values.push(n === null ? 0 : n);
			    }
			  }
			  var f = String(cFunction).toUpperCase(), result = f === "PRD" ? 1 : 0;
			  if (values.length === 0) { event.value = 0; return; }
			  if (f === "MIN") result = Math.min.apply(null, values);
			  else if (f === "MAX") result = Math.max.apply(null, values);
			  else for (var k = 0; k < values.length; k++) result = f === "PRD" ? result * values[k] : result + values[k];
			  if (f === "AVG") result = result / values.length;
			  event.value = result;
			};

			if (typeof AFRange_Validate === "undefined") AFRange_Validate = function (bGreaterThan, nGreaterThan, bLessThan, nLessThan) {
			  if (__str(event.value) === "") return;
			  var n = AFMakeNumber(event.value), message = null;
			  if (n === null) return;
			  if (bGreaterThan && bLessThan) {
			    if (n < nGreaterThan || n > nLessThan) message = __predefined("IDS_GT_AND_LT").replace("%s", nGreaterThan).replace("%s", nLessThan);
			  } else if (bGreaterThan) {
			    if (n < nGreaterThan) message = __predefined("IDS_GREATER_THAN").replace("%s", nGreaterThan);
			  } else if (bLessThan) {
			    if (n > nLessThan) message = __predefined("IDS_LESS_THAN").replace("%s", nLessThan);
			  }
			  if (message !== null) {
			    app.alert(message);
			    event.rc = false;
			  }
			};
			""";

	private static Scriptable scope;

	private static Context enter() {
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setInterpretedMode(true);
		cx.setApplicationClassLoader(ShadowJsBridge.class.getClassLoader());
		WrapFactory wrap = new WrapFactory();
		wrap.setJavaPrimitiveWrap(false);
		cx.setWrapFactory(wrap);
		return cx;
	}

	private static Object run(String script) {
		Context cx = enter();
		try {
			synchronized (ShadowJsBridge.class) {
				if (scope == null)
					init(cx);
			}
			return cx.evaluateString(scope, script, "form", 1, null);
		} finally {
			Context.exit();
		}
	}

	private static void init(Context cx) {
		ScriptableObject global = cx.initStandardObjects();
		cx.evaluateString(global, HOST, "host", 1, null);
		scope = global;
		ShadowEvent.clear();
	}

	/** The value of the field with this id, as the engine asks the app for it. */
	static String fieldValue(String id) {
		Context cx = enter();
		try {
			synchronized (ShadowJsBridge.class) {
				if (scope == null)
					init(cx);
			}
			return Context.toString(ScriptableObject.callMethod(cx, scope, "__fieldValue", new Object[] { id }));
		} finally {
			Context.exit();
		}
	}

	@Implementation
	protected void selfInit() {
		Context cx = enter();
		try {
			synchronized (ShadowJsBridge.class) {
				init(cx);
			}
		} finally {
			Context.exit();
		}
	}

	/** For the next document: ends any open event and defines the host objects again. */
	@Implementation
	protected void selfRefresh() {
		ShadowEvent.clear();
		run(HOST);
	}

	@Implementation
	protected void selfStart() {
		run(AF);
	}

	/** Runs a script; its result as a string, or null when it has none or fails. */
	@Implementation
	protected String execute(String script) {
		try {
			Object result = run(script);
			return result == null || result instanceof Undefined ? null : Context.toString(result);
		} catch (RhinoException e) {
			System.err.println("JavascriptEngine: " + e.getMessage());
			return null;
		}
	}
}
