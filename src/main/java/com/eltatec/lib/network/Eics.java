/*
 * Turns raw text messages into EicsMessage objects, guided by JSON rules loaded from a raw
 * resource. init loads these rules through getRules and caches their "messages" and
 * "parseFuncRules" sections in static fields. tryGetMessageFromString reads both fields, so init
 * must run first. A message is an id, a separator character, then lines whose parts are split on
 * that separator and named by a rule chosen per line key. The rule is either a fixed list of names
 * or a function rule that picks names by testing values. MSG wrappers carry a sender line and an
 * optional Base64 body, and are unwrapped by recursion.
 */
package com.eltatec.lib.network;

import android.util.Base64;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Eics {
	/**
	 * Separates the message id from the body, and the fields within each line.
	 */
	private static char msgSepChr = (char)166;
	private static JSONObject rules;
	private static JSONObject rulesMessages;
	private static JSONObject rulesParseFuncRules;

	public static void init()
	{
		// If loading fails, getRules returns null and both section fields stay null. If only
		// "parseFuncRules" is missing, rulesMessages is still set before the exception is printed.
		rules = Eics.getRules();
		if (rules != null) {
			try {
				rulesMessages= rules.getJSONObject("messages");
				rulesParseFuncRules = rules.getJSONObject("parseFuncRules");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static JSONObject getRules() {
		JSONObject obj = new JSONObject();
		try {
			InputStream is = Globals.getAppContext().getResources().openRawResource(R.raw.eics_rules);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");

			obj = new JSONObject(json);

			JSONObject parseReferences = null;
			if (!obj.isNull("parseReferences")) {
				parseReferences = obj.getJSONObject("parseReferences");
			}
			// A missing "messages" section throws, so the whole load returns null.
			JSONObject messages = obj.getJSONObject("messages");
			Iterator<String> keys = messages.keys();
			while (keys.hasNext()) {
				String keyStr = keys.next();
				JSONObject message = messages.getJSONObject(keyStr);
				if (!message.isNull("parse")) {
					JSONObject parse = message.getJSONObject("parse");
					Iterator<String> parseKeys = parse.keys();
					while (parseKeys.hasNext()) {
						String parseKeyStr = parseKeys.next();
						Object parseVal = parse.get(parseKeyStr);
						if (parseVal instanceof JSONArray) {
							JSONArray parseValArr = parse.getJSONArray(parseKeyStr);
							for (int i = 0; i < parseValArr.length(); i++) {
								String val = parseValArr.getString(i);
								// An entry starting with "#" is replaced by the parseReferences
								// array of the same name. The i-- makes the loop re-examine the
								// first inserted element, so references can nest. Example:
								// ["a","#r","b"] with #r = ["x","y"] becomes ["a","x","y","b"],
								// and index 1 ("x") is checked next. An unknown reference name
								// throws and fails the whole load.
								if (!val.isEmpty() && val.charAt(0) == '#') {
									JSONArray repArr = null;
									if (parseReferences != null)
										repArr = parseReferences.getJSONArray(val);
									if (repArr != null) {
										parseValArr = replaceIndexByArray(parseValArr, i, repArr);
										i--;
									}
								}
							}
							// replaceIndexByArray builds a new array, so the expanded list must be
							// written back into the rule.
							parse.put(parseKeyStr, parseValArr);
						}
					}
				}
			}
		} catch (JSONException x) {
			System.out.println(x.toString());
			return null;
		} catch (IOException ioe) {
			System.out.println(ioe.toString());
			return null;
		}
		return obj;
	}

	/**
	 * Parse rule for one line key. When type is TYPE_OBJECT only jsonObject is set, and when it is
	 * TYPE_ARRAY only jsonArray is set.
	 */
	static class CurrentRuleForLine {
		public static final int TYPE_NONE = 0;
		public static final int TYPE_OBJECT = 1;
		public static final int TYPE_ARRAY = 2;
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		int type = TYPE_NONE;
	}

	public static EicsMessage tryGetMessageFromString(String messageStr) {
		return tryGetMessageFromString(messageStr, "");
	}

	/**
	 * from is the sender name, passed in when an MSG wrapper is unwrapped.
	 */
	public static EicsMessage tryGetMessageFromString(String messageStr, String from) {
		try {
			messageStr = messageStr.trim();

			int sepIdx = messageStr.indexOf(msgSepChr);
			EicsMessage message = new EicsMessage();
			if (sepIdx == -1)
				return null;

			String msgId = messageStr.substring(0, 0+sepIdx);
			// An MSG body is a sender line followed by the inner message, optionally prefixed
			// "[B64]" and Base64-encoded. It returns null if nothing follows the sender line.
			if (msgId.equals("MSG")) {
				if (messageStr.length() > sepIdx+1) {
					String msgBody = messageStr.substring(sepIdx + 1);
					int hndIdx = msgBody.indexOf('\n');
					if (hndIdx == -1)
						return null;
					String senderName;
					if (msgBody.length() > hndIdx+1) {
						senderName = msgBody.substring(0, hndIdx);
						msgBody = msgBody.substring(hndIdx + 1);
					}
					else
						return null;
					if (msgBody.startsWith("[B64]")) {
						// The decoded bytes become a String in the platform default charset.
						msgBody = new String(android.util.Base64.decode(msgBody.substring(5), android.util.Base64.DEFAULT));
					}
					return tryGetMessageFromString(msgBody, senderName);
				}
				else
					return null;
			}

			message.id = msgId;
			message.from = from;

			JSONObject ruleMsgObj = null;

			// An id with no rule is still parsed, so its fields get only _dataN names.
			if (!rulesMessages.isNull(msgId)) {
				ruleMsgObj = rulesMessages.getJSONObject(msgId);
			}

			boolean isMulti;
			CurrentRuleForLine ruleForLineObj;
			int totalLineNr = 1;
			ArrayList<AppHashMap> hmapList = null;
			String lastMultiKey = "";
			AppHashMap hmap = null;
			ruleForLineObj = null;
			String multiKey = "";
			if (messageStr.length()>sepIdx+1) {
				messageStr = messageStr.substring(sepIdx + 1);
				String line;
				StringTokenizer st = new StringTokenizer(messageStr, "\r\n");
				while (st.hasMoreTokens()) {
					line = st.nextToken();
					if (line.length() == 0)
						continue;

					isMulti = false;
					// only the first plain line is stored directly in the message map
					hmap = null;
					// A leading "=" marks a total line with key "_total", or "_total_name" for a
					// "[name]" prefix. A leading "|" marks a list row keyed "_list" or
					// "_list_name". Any other line is plain and keyed "_lineN", where N counts
					// plain lines from 1.
					if (line.charAt(0) == '=') {
						multiKey = "_total";
						line = line.substring(1);
						if (!line.isEmpty() && line.charAt(0) == '[') {
							int endBracketIndex = line.indexOf("]");
							if (endBracketIndex > 0) {
								multiKey = "_total_" + line.substring(1, endBracketIndex);
								line = line.substring(endBracketIndex+1);
							}
						}
					} else if (line.charAt(0) == '|') {
						isMulti = true;
						multiKey = "_list";
						line = line.substring(1);
						if (!line.isEmpty() && line.charAt(0) == '[') {
							int endBracketIndex = line.indexOf("]");
							if (endBracketIndex > 0) {
								multiKey = "_list_" + line.substring(1, endBracketIndex);
								line = line.substring(endBracketIndex+1);
							}
						}
					} else {
						multiKey = "_line" + totalLineNr;
						// The first plain line fills message.hmap directly, so its fields are
						// top-level. Later plain lines get their own maps under "_line2", "_line3"
						// and so on.
						if (totalLineNr == 1)
							hmap = message.hmap;
						totalLineNr++;
					}

					// This compares by reference, so keys built by concatenation count as changed
					// on every line. The rule and the list are then looked up again and come out
					// the same.
					boolean multiKeyChanged = lastMultiKey != multiKey;
					// Limit -1 keeps trailing empty fields, so a line ending in a separator still
					// yields one part per position.
					String[] detParts = line.split("" + msgSepChr, -1);

					if (hmap == null)
						hmap = new AppHashMap();

					// A rule is reused while consecutive lines share a key, for example successive
					// list rows.
					if (multiKeyChanged) {
						if (ruleMsgObj != null)
							ruleForLineObj = getDataLineParseRule(ruleMsgObj, multiKey);
						else
							ruleForLineObj = null;
					}

					setFieldNamesForDataLine(message, hmap, detParts, ruleForLineObj);

					if (isMulti) {
						if (multiKeyChanged) {
							// Rows with the same list key are appended to one ArrayList stored in
							// message.hmap. A later group with that key finds and extends the
							// existing list.
							hmapList = (ArrayList<AppHashMap>) message.hmap.get(multiKey);
							if (hmapList == null) {
								hmapList = new ArrayList<AppHashMap>();
								message.hmap.put(multiKey, hmapList);
							}
						}
						hmapList.add(hmap);
					} else if (hmap != message.hmap) {
						// Total lines and later plain lines are stored as one map each, so a
						// repeated total key overwrites the earlier map.
						message.hmap.put(multiKey, hmap);
					}
					lastMultiKey = multiKey;
				}
			}
			// func, cat and catId are copied from the rule after every line is parsed.
			if (ruleMsgObj != null) {
				if (!ruleMsgObj.isNull("func"))
					message.preExecFunc = ruleMsgObj.getString("func");
				if (!ruleMsgObj.isNull("cat"))
					message.cat = ruleMsgObj.getString("cat");
				if (!ruleMsgObj.isNull("catId"))
					message.catId = ruleMsgObj.getInt("catId");
			}

			return message;
		} catch (Exception e) {
			e.toString();
			e.printStackTrace();
			return null;
		}
	}

	private static CurrentRuleForLine getDataLineParseRule(JSONObject ruleMsgObj,
														   String multiKey) {
		try {
			if (!ruleMsgObj.isNull("parse")) {
				JSONObject msgRuleParse = ruleMsgObj.getJSONObject("parse");
				CurrentRuleForLine ruleForLine = null;
				// Returns null when the rule has no "parse" section or no entry for this key. Any
				// non-object entry is cast as an array of names.
				if (!msgRuleParse.isNull(multiKey)) {
					ruleForLine = new CurrentRuleForLine();
					Object multiKeyRule = msgRuleParse.get(multiKey);
					if (multiKeyRule instanceof JSONObject) {
						ruleForLine.type = CurrentRuleForLine.TYPE_OBJECT;
						ruleForLine.jsonObject = (JSONObject) multiKeyRule;
					} else {
						ruleForLine.type = CurrentRuleForLine.TYPE_ARRAY;
						ruleForLine.jsonArray = (JSONArray) multiKeyRule;
					}
					return ruleForLine;
				}
			}
		} catch (JSONException x) {
		}
		return null;
	}

	/**
	 * Names parts by position, and parts beyond the name list get "_data" plus their 1-based
	 * index. Example: names ["a","b"] with three parts give a, b and _data3. An object rule
	 * without fieldsFunc names every part this way.
	 */
	private static void setFieldNamesForDataLine(EicsMessage message,
												 AppHashMap hmap,
												 String[] detParts,
												 CurrentRuleForLine rule) {
		try {
			JSONArray fieldNames = null;
			if (rule != null) {
				switch (rule.type) {
					case CurrentRuleForLine.TYPE_OBJECT:
						if (!rule.jsonObject.isNull("fieldsFunc")) {
							fieldNames = getFieldNamesFromRuleFunc(rule.jsonObject.getString("fieldsFunc"),
									message,
									detParts);
						}
						break;
					case CurrentRuleForLine.TYPE_ARRAY:
						fieldNames = rule.jsonArray;
						break;
				}
			}
			int numFieldNames = fieldNames != null ? fieldNames.length() : 0;
			int detCount = detParts.length;
			for (int j = 0; j < detCount; j++) {
				String fieldName;
				if (j < numFieldNames)
					fieldName = fieldNames.getString(j);
				else
					fieldName = "_data" + (j+1);
				hmap.put(fieldName, detParts[j]);
			}
		} catch (JSONException x) {
		}
	}

	/**
	 * Fills placeholders of the form {name[index]} in valueToTest, then returns the retKeys of the
	 * first case whose values contain the result. Otherwise it returns "default" if present, or an
	 * empty array.
	 */
	private static JSONArray getFieldNamesFromRuleFunc(String funcName,
													   EicsMessage message,
													   String[] detParts) {
		try {
			if (!rulesParseFuncRules.isNull(funcName) &&
					rulesParseFuncRules.get(funcName) instanceof JSONObject) {
				JSONObject funcRule = rulesParseFuncRules.getJSONObject(funcName);
				String valueToTest = funcRule.getString("valueToTest");

				// The second group accepts letters, digits, '_', '-' and '|'.
				Pattern pattern = Pattern.compile("\\Q{\\E([_A-Za-z0-9]+)\\Q[\\E([COUNT|A-Za-z0-9_-]+)\\Q]}\\E");
				Matcher matcher = pattern.matcher(valueToTest);
				int numDets = detParts.length;
				String x = "";
				while (matcher.find()) {
					String match = matcher.group(0);
					String nameOfValue = matcher.group(1);
					String indexOfValue = matcher.group(2);
					switch (nameOfValue) {
						case "this":
							x = indexOfValue.equals("COUNT") ?
									Integer.toString(numDets) :
									detParts[Integer.parseInt(indexOfValue)];
							break;
						case "_line1":
							x = message.hmap.getString(indexOfValue);
							break;
						// Names other than "this" and "_line1" are replaced by an empty string.
						default:
							x = "";
					}
					// replace substitutes every occurrence of the same placeholder at once.
					valueToTest = valueToTest.replace(match, x);
				}

				if (!funcRule.isNull("cases")) {
					JSONArray cases = funcRule.getJSONArray("cases");
					for (int i = 0; i < cases.length(); i++) {
						JSONObject caseObj = cases.getJSONObject(i);
						JSONArray values = caseObj.getJSONArray("values");
						for (int j = 0; j < values.length(); j++) {
							if (values.getString(j).equals(valueToTest)) {
								return caseObj.getJSONArray("retKeys");
							}
						}
					}
				}
				if (!funcRule.isNull("default"))
					return funcRule.getJSONArray("default");
				else
					return new JSONArray();
			} else
				return new JSONArray();
		} catch (JSONException x) {
			return new JSONArray();
		}
	}

	/**
	 * Returns a new array in which the element at replaceAt is replaced by every element of
	 * replacing. Elements are read as strings, and a JSONException stops copying and returns the
	 * partial result.
	 */
	public static JSONArray replaceIndexByArray(JSONArray arr, int replaceAt, JSONArray replacing) {
		JSONArray result = new JSONArray();
		try {
			for (int i = 0; i < replaceAt; i++) {
				result.put(arr.getString(i));
			}
			for (int i = 0, l = replacing.length(); i < l; i++) {
				result.put(replacing.getString(i));
			}
			for (int i = replaceAt+1, l = arr.length(); i < l; i++) {
				result.put(arr.getString(i));
			}
		} catch (JSONException x) {
		}
		return result;
	}
}
