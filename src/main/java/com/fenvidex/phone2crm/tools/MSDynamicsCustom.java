/*
 * Reads the custom field definitions of Dynamics contact and lead records through the 2011
 * organization data service, filters field names, and creates contacts or leads there.
 * listCustomFields calls getCustomFields once for ContactSet and once for LeadSet. Each call asks
 * for a single record, and listCustomFields turns that record's XML properties into a name-to-type
 * map. Every URL starts from CrmData.getCrmUrl with its trailing non-word characters removed by
 * trimEndingW. The older REST paths send the CrmData key as a bearer token. On a 401 they call
 * getMsdynamicsCrmConstantBaseUrl with recheck set and retry only when the stored key changed
 * during that call.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenvidex.phone2crm.CRMS.Dynamics;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.structure.ContactInfo;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSDynamicsCustom
{
	private static final String LOG_TAG = "MSDynamicsCustom";

	/**
	 * Web service call to get the custom field types of the MSDynamics crm contact and lead sets
	 *
	 * @return array holding the contact fields object and then the lead fields object
	 */
	public static JSONArray listCustomFields(Context context)
	{
		// The result holds the contact map at index 0 and the lead map at index 1. If the contact
		// part throws, the outer catch leaves the array empty; if only the lead part throws, the
		// array holds just the contact map.
		JSONArray list = new JSONArray();
		try
		{
			JSONObject jTemp = new JSONObject();
			// Only the first m:properties element is read, which belongs to the one record
			// requested with $top=1. If there is none, item(0) is null and the next call throws
			// into the outer catch.
			Element element = (Element) Utils.getDocument(getCustomFields(context, false)).getElementsByTagName("m:properties").item(0);
			NodeList nodeList = element.getChildNodes();
			for ( int i = 0; i < nodeList.getLength(); i++)
			{
				// Whitespace text nodes between the properties are skipped.
				if ( !(nodeList.item(i) instanceof Element) )
				{
					continue;
				}
				Element element1 = (Element) nodeList.item(i);
				// The key is the tag name without its first two characters, so a tag d:FirstName
				// becomes FirstName.
				String jFrGetName = element1.getTagName().substring(2);
				NamedNodeMap namedNodeMap = element1.getAttributes();
				for ( int j = 0; j < namedNodeMap.getLength(); j++)
				{
					Node tempNode = namedNodeMap.item(j);
					// Only the m:type attribute, compared without case, creates an entry, so a
					// property without it adds nothing to the map.
					if ( tempNode.getNodeName().equalsIgnoreCase("m:type") )
					{
						String tempValue = tempNode.getNodeValue();
						Log.d(LOG_TAG, "contactprefix_type" + tempValue + "_tagname_" + jFrGetName);
						// Types other than option sets are stored as the raw type string.
						if ( !tempValue.contains("OptionSetValue") )
						{
							jTemp.put(jFrGetName, tempValue);
							continue;
						}
						// For an option set, the value becomes the last attribute value of the
						// last child element that has attributes, or stays the type string when no
						// child has any. It is wrapped as an object with a Value key, the shape
						// createContactInMSDynamicsCrmOld copies into its request body as a whole
						// object.
						JSONObject jFrBuilder = new JSONObject();
						try
						{
							NodeList nodeList2 = element1.getChildNodes();
							for ( int col = 0; col < nodeList2.getLength(); col++)
							{
								if ( nodeList2.item(col) instanceof Element )
								{
									Element element4 = (Element) nodeList2.item(col);
									NamedNodeMap namedNodeMap2 = element4.getAttributes();
									for ( int l1 = 0; l1 < namedNodeMap2.getLength(); l1++)
									{
										tempValue = namedNodeMap2.item(l1).getNodeValue();
									}
								}
							}
						}
						catch ( Exception ex )
						{
							Log.d(LOG_TAG, "listCustomFields; E:" + ex.getMessage(), 5);
						}

						jFrBuilder.put("Value", tempValue);
						jTemp.put(jFrGetName, jFrBuilder);
					}
				}
			}
			Log.d(LOG_TAG, "userList: 1" + jTemp.toString());
			list.put(jTemp);

			try
			{
				// This is the same walk over one LeadSet record, with the same key and value
				// rules.
				JSONObject jTemp1 = new JSONObject();
				Element element0 = (Element) Utils.getDocument(getCustomFields(context, true)).getElementsByTagName("m:properties").item(0);
				NodeList nodeList1 = element0.getChildNodes();
				for ( int i = 0; i < nodeList1.getLength(); i++)
				{
					if ( !(nodeList1.item(i) instanceof Element) )
					{
						continue;
					}
					Element element2 = (Element) nodeList1.item(i);
					String jFrGetName = element2.getTagName().substring(2);
					NamedNodeMap namednodemap = element2.getAttributes();
					for ( int k = 0; k < namednodemap.getLength(); k++)
					{
						Node node1 = namednodemap.item(k);
						if ( node1.getNodeName().equalsIgnoreCase("m:type") )
						{
							String ss1 = node1.getNodeValue();
							Log.d(LOG_TAG, "prefix_type" + ss1 + "_tagname_" + jFrGetName);
							if ( !ss1.contains("OptionSetValue") )
							{
								jTemp1.put(jFrGetName, ss1);
								continue;
							}
							JSONObject jFrBuilder = new JSONObject();
							try
							{
								NodeList nodeList3 = element2.getChildNodes();
								for ( int cnt = 0; cnt < nodeList3.getLength(); cnt++)
								{
									if ( nodeList3.item(cnt) instanceof Element )
									{
										Element element3 = (Element) nodeList3.item(cnt);
										NamedNodeMap namednodemap1 = element3.getAttributes();
										for ( int k1 = 0; k1 < namednodemap1.getLength(); k1++)
										{
											ss1 = namednodemap1.item(k1).getNodeValue();
										}
									}
								}
							}
							catch ( Exception ex )
							{
								Log.d(LOG_TAG, "listCustomFields; E:" + ex.getMessage(), 5);
							}
							jFrBuilder.put("Value", ss1);
							jTemp1.put(jFrGetName, jFrBuilder);
						}
					}
				}
				list.put(jTemp1);
			}
			catch ( Exception ex1 )
			{
				Log.e(LOG_TAG, "listCustomFields1; message: " + ex1.getMessage());
			}
		}
		catch ( Exception ex )
		{
			Log.e(LOG_TAG, "listCustomFields; message: " + ex.getMessage());
		}
		Log.d(LOG_TAG, "userList: " + list.toString());
		return list;	
	}

	/**
	 * The pattern needs three word characters, an underscore, then any word characters. Since
	 * matches() tests the whole string, new_score passes, while a name with a hyphen fails.
	 */
	private static final String match = "^[\\d\\w]{3}[_][\\d\\w]*";
	/**
	 * This rejects names whose first three characters all come from a, c, i or underscore and are
	 * followed by an underscore, so aci_score is filtered out by checkString.
	 */
	private static final String match_aci = "^[aci_]{3}[_][\\d\\w]*";

	public static JSONArray lookForCustomFields1(JSONArray arr)
	{
		// Only the entries that pass checkString are kept, in their original order; optString
		// turns non-string entries into text before the test.
		JSONArray ret_arr = new JSONArray();
		for ( int i = 0; i < arr.length(); i++)
		{
			if ( checkString(arr.optString(i)) )
			{
				ret_arr.put(arr.optString(i));
			}
		}
		return ret_arr;
	}

	public static JSONArray lookForCustomFields(JSONArray arr)
	{
		// Returns an empty array at once. The field choice happens in the FieldList activity,
		// which gets the whole input array as a JSON string in the name extra. The new-task flag
		// is needed because the activity is started from the application context.
		JSONArray list = new JSONArray();
		Intent intent = new Intent(Phone2CrmApplication.getAppContext(), FieldList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("name", arr.toString());
		Phone2CrmApplication.getAppContext().startActivity(intent);
		return list;
	}

	public static boolean checkString(String str)
	{
		// For example, new_score gives true, aci_score gives false, and Score gives false because
		// it lacks the three-character prefix.
		return str.matches(match) && !str.matches(match_aci);
	}

	public static String getCustomFieldsOld(Context context, boolean lead)
	{
		try
		{
			String accessToken = CrmData.getCrmKey();
			// With no key and no error recorded yet, this returns an empty string at once. With no
			// key but an earlier error, the request still goes out with an empty bearer token.
			if ( TextUtils.isEmpty(accessToken) && !ErrorLog.isError() )
			{
				return "";
			}
			Log.d(LOG_TAG, "getCustomFields  lead - " + lead, 5);
			// $top=1 asks for a single record, whose properties carry the field types that
			// listCustomFields reads.
			String servicePart = lead ? "/xrmservices/2011/organizationdata.svc/LeadSet?$top=1" : "/xrmservices/2011/organizationdata.svc/ContactSet?$top=1";
			String sUrl = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), servicePart);
			RestClient client = new RestClient(sUrl);
			client.addHeader("Content-Type", "application/json");
			client.addHeader("Authorization", "Bearer " + accessToken);
			Log.d(LOG_TAG, "getCustomFields; url: " + sUrl, 3);
            JSONObject jParam = new JSONObject();
			client.setJSON(jParam);
			client.execute(1);
			String response = client.getResponse();

			Log.d(LOG_TAG, "responcecode: " + client.getResponseCode());
			if ( !TextUtils.isEmpty(response) )
			{
				Log.d(LOG_TAG, "getCustomFields; response = " + response.substring(0, Math.min(500, response.length())), 5);
			}

			// Both 200 and 201 count as success and return the raw body.
			if ( (client.getResponseCode() == 201) || (client.getResponseCode() == 200) )
			{
				return response;
			}
			else if ( client.getResponseCode() == 401 )
			{
				String saveAccessToken = CrmData.getCrmKey();
				// This re-runs the base URL lookup with recheck and retries through
				// getCustomFields, not this method. The retry happens only if the key read before
				// and after differs; otherwise control falls through to the empty result.
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);
				if ( !TextUtils.equals(CrmData.getCrmKey(), saveAccessToken) )
				{
					Log.d(LOG_TAG, "getCustomFields; try 2nd attempt", 5);
					return getCustomFields(context, lead);
				}
			}
			else
			{
				JSONObject jFrBuilder = new JSONObject(response);
				// throws, and is logged below, when the error body has an unexpected form
				jFrBuilder.getJSONObject("error").getJSONObject("message");
			}
		}
		catch ( Exception e )
		{
			Log.e(LOG_TAG, "getCustomFields; E: " + e.getMessage());
			// Any exception here, including a failed parse of the error body, records the
			// unable-to-resolve-host message.
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}

		return "";
	}

	public static String getCustomFields(Context context, boolean lead)
	{
		try
		{
			Log.d(LOG_TAG, "getCustomFields  lead - " + lead, 5);
			String servicePart = lead ? "/xrmservices/2011/organizationdata.svc/LeadSet?$top=1" : "/xrmservices/2011/organizationdata.svc/ContactSet?$top=1";
			String sUrl = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), servicePart);

            JSONObject jParam = new JSONObject();
            // Dynamics.msDynamicsRequest returns the status code as text in slot 0 and the body in
            // slot 1. A null result is passed on as null, not as an empty string.
            String[] data = Dynamics.msDynamicsRequest(context, sUrl, 1, "", jParam.toString(), true);
            if ( data == null )
            {
                return null;
            }

            String response = data[1];
			Log.d(LOG_TAG, "responcecode: " + data[0]);
			if ( !TextUtils.isEmpty(response) )
			{
				Log.d(LOG_TAG, "getCustomFields; response = " + response.substring(0, Math.min(500, response.length())), 5);
			}

			if ( ("201".equals(data[0])) || ("200".equals(data[0])) )
			{
				return response;
			}
			else
			{
				JSONObject jFrBuilder = new JSONObject(response);
				// throws, and is logged below, when the error body has an unexpected form
				jFrBuilder.getJSONObject("error").getJSONObject("message");
			}
		}
		catch ( Exception e )
		{
			Log.e(LOG_TAG, "getCustomFields; E: " + e.getMessage());
			ErrorLog.set(0, context.getString(R.string.unable_resolve_host), "");
		}

		return "";
	}

    public static String trimEndingW(String sUrl)
    {
        if ( !TextUtils.isEmpty(sUrl) )
        {
            // The greedy group keeps everything up to the last word character and drops the
            // trailing non-word run, so abc// becomes abc. A string with no word character does
            // not match and comes back unchanged, as do null and empty input.
            Matcher matcher = Pattern.compile("(.*\\w)\\W*").matcher(sUrl);
            if ( matcher.matches() )
            {
                String newValue = matcher.group(1);
                return newValue;
            }
        }
        return sUrl;
    }

    /**
	 * Web service call to get the Msdynamics Crm ConstantBaseUrl, looked up in the organization data service page.
	 *
	 * @return ConstantBaseUrl
	 */
	public static String getMsdynamicsCrmConstantBaseUrl(Context context, String crmUrl, boolean recheck)
	{
        Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl", 5);

        // A stored security key is returned as the base URL with no request, unless recheck is
        // set.
        String sFrBaseUrl = CrmData.getCrmSecurityKey();
        if ( !TextUtils.isEmpty(sFrBaseUrl) )
        {
            if ( !recheck )
            {
                return sFrBaseUrl;
            }
        }

        String sBaseUrl = null;

		try
		{
			String sFrUrl = trimEndingW(crmUrl) + "/xrmservices/2011/organizationdata.svc";
            Log.d(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl1; url: " + sFrUrl, 10);
            RestClient client = new RestClient(sFrUrl);
            // The service page is fetched with no authorization header.
            client.execute(1);
            int code = client.getResponseCode();
            String response = client.getResponse();

			if ( code == 200 )
			{
				// The markers are tried in this order and the first non-empty extraction wins. If
				// none yields text, the last extraction result is returned, which is null when
				// that marker is absent.
				String[] pats = new String[] {"Constants.BASE_URL", "Constants.SIGNOUTFORGET_URL_TEMPLATE", "post\" action"};
                for ( int cnt = 0; cnt < pats.length; cnt++)
				{
                    sBaseUrl = findMsDynamBaseUrlInResponse(response, pats[cnt]);
                    if ( !TextUtils.isEmpty(sBaseUrl) )
					{
                        return sBaseUrl;
					}
				}
				return sBaseUrl;
			}
			else
			{
				// Any status other than 200 is logged with its body and ends in an empty string.
				Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl dnc response " + response);
			}
		}
		catch ( Exception e )
		{
			Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl dnc E: " + e.getMessage());
		}

		return "";
	}

    private static String findMsDynamBaseUrlInResponse(String response, String cnstBaseUrl)
    {
        int index = response.indexOf(cnstBaseUrl);
        if ( index < 0 )
        {
            return null;
        }
        int len = 80;
        // This takes the 80 characters right after the marker. If fewer remain, substring throws,
        // and the caller's catch turns that into an empty string.
        String sBaseUrl = response.substring(cnstBaseUrl.length() + index, index + cnstBaseUrl.length() + len);

        // Group 1 is the leading non-word characters and group 2 is a run of word characters and
        // hyphens that must be followed by a slash. Replacing group 1 with nothing leaves only
        // group 2, so the text = "abc-def/x gives abc-def.
        String sRegexp = "(^\\W*)(\\w[\\w\\-]+)\\/\\.*";
        sBaseUrl = hidePartStr(sBaseUrl, sRegexp, 1, "");
        return sBaseUrl;
    }

    public static String hidePartStr(String sString, String regexp, int numbGr, String replace)
    {
        // Rebuilds the first match from its capture groups only, with group numbGr replaced, and
        // drops any text outside the groups. A group number below 1, no match, or fewer groups
        // than numbGr all give an empty string.
        if ( numbGr < 1 )
        {
            Log.e(LOG_TAG, "hidePartStr; E0: numbGr < 1");
            return "";
        }

        try
        {
            Pattern p = Pattern.compile(regexp);
            Matcher m = p.matcher(sString);
            if ( m.find() )
            {
                if ( m.groupCount() < numbGr )
                {
                    return "";
                }
                StringBuffer out = new StringBuffer();
                for ( int cnt = 1; cnt < m.groupCount() + 1; cnt++)
                {
                    if ( cnt == numbGr )
                    {
                        out.append(replace);
                    }
                    else
                    {
                        out.append(m.group(cnt));
                    }
                }
                return out.toString();
            }
        }
        catch ( Exception e )
        {
            Log.e(LOG_TAG, "hidePartStr; E: " + e.getMessage(), 1);
        }

        return "";
    }

	@SuppressWarnings("unchecked")
	public static String createContactInMSDynamicsCrmOld(Context context, ContactInfo contact, JSONObject customentity)
	{
		String newLeadCreated = "";

		try
		{
			String accessToken = CrmData.getCrmKey();
			if ( (TextUtils.isEmpty(accessToken)) )
			{
				if (!ErrorLog.isError())
				{
					ErrorLog.set(0, context.getString(R.string.token_missing), "");
				}
				return "";
			}
			// Only accountType 0 is sent as a lead; every other value, including 1, creates a
			// contact.
			boolean lead = (contact.accountType != 1) && ((contact.accountType == 0));

			Log.d(LOG_TAG, "sendToMsDynamicsCrm  lead - " + lead, 5);
			
			JSONObject data = null;
			if (lead)
			{
				data = getMsDynamicsLeadJson(context, contact);
			} else {
				data = getMsDynamicsContactJson(context, contact);
			}

			String servicePart = String.format("/xrmservices/2011/organizationdata.svc/%sSet", lead ? "Lead" : "Contact");

			if (customentity != null)
			{
				Log.d(LOG_TAG, "transferredcustomentity- " + customentity.toString(), 5);
				// Custom values override base fields that share a key. optString never returns
				// null, so each object value is copied whole and each other value is copied as its
				// string form.
				Iterator<String> iterator = customentity.keys();
				while (iterator.hasNext())
				{
					String key = iterator.next();
					if ((customentity.optJSONObject(key) != null))
					{
						if (customentity.optJSONObject(key).optString("Value") != null && (customentity.optJSONObject(key).optString("Value") != null))
						{
							data.put(key, customentity.optJSONObject(key));
						}
					}
					else if((customentity.optString(key) != null))
					{
						data.put(key, customentity.optString(key));
					}
				}
			}

			String sUrl = String.format("%s%s", trimEndingW(CrmData.getCrmUrl()), servicePart);
			RestClient client = new RestClient(sUrl);
			client.addHeader("Content-Type", "application/json");
			client.addHeader("Accept", "application/json");
			client.addHeader("Authorization", "Bearer " + accessToken);
			client.setJSON(data);
			
			Log.d(LOG_TAG, "sendToCrm; url: " + sUrl, 3);
			Log.d(LOG_TAG, "sendToCrm; Json: " + data.toString(), 3);

			client.execute(3);

			String response = client.getResponse();
			if ( !TextUtils.isEmpty(response) )
			{
				Log.d(LOG_TAG, "sendToCrm; response = " + response.substring(0, Math.min(500, response.length())), 5);
			}

			if ( client.getResponseCode() == 201 )
			{
				String idStart = "guid'";
				String idEnd = "')";
				// The new record id is read from the body between guid' and the next closing
				// marker. If that marker is missing, substring throws into the catch and the
				// result stays empty.
				String guid = response.substring(response.indexOf(idStart) + idStart.length(), response.indexOf(idEnd));

				// optString gives "" for a name key that is missing from data.
				String name = data.optString("FirstName").concat(" ").concat(data.optString("LastName"));

				// On success the caller gets a JSON string with name and id, where name is the
				// first and last name joined by a space.
				JSONObject jFrBuilder = new JSONObject().put("name", name);
                jFrBuilder.put("id", guid);

				newLeadCreated = jFrBuilder.toString();
                return newLeadCreated;

			}
			else if ( client.getResponseCode() == 401 )
			{
				String saveAccessToken = CrmData.getCrmKey();
				getMsdynamicsCrmConstantBaseUrl(context, CrmData.getCrmUrl(), true);

				if ( !TextUtils.equals(CrmData.getCrmKey(), saveAccessToken) )
				{
					Log.d(LOG_TAG, "createContactInMSDynamicsCrm; try 2nd attempt", 5);
					// The retry drops the custom fields and happens only when the 401 path changed
					// the stored key.
					return createContactInMSDynamicsCrmOld(context, contact, null);
				}
			}
			else
			{
				JSONObject jFrBuilder = new JSONObject(response);
				// Error bodies are expected in the form error.message.value; any other shape
				// throws into the catch.
				String message = jFrBuilder.getJSONObject("error").getJSONObject("message").optString("value");
				if ( !TextUtils.isEmpty(message) )
				{
					Log.d(LOG_TAG, "createContactInMSDynamicsCrm; message: " + message);
				}
			}

		}
		catch ( Exception e )
		{
			Log.e(LOG_TAG, "createContactInMSDynamicsCrm; E: " + e.getMessage());
		}

		// An empty string means no record was created.
		return newLeadCreated;
	}
	
	private static JSONObject getMsDynamicsLeadJson(Context context, ContactInfo contact)
	{
		JSONObject data = new JSONObject();
		
		try
		{
			// org.json removes a key that is put with a null value, so missing contact parts are
			// left out of the body instead of being sent as null.
			data.put("FirstName", contact.firstName);
			data.put("LastName", contact.lastName);
			data.put("Description", contact.description);
			data.put("Telephone1", contact.number);
			// Leads use CompanyName and a fixed Subject, while the contact body uses Company and
			// no Subject.
			data.put("CompanyName", contact.company);
			data.put("Subject", "CallTracker for MS DynamicsGP");
			
		}
		catch ( JSONException e )
		{
			Log.e(LOG_TAG, "getMsDynamicsLeadJson; E: " + e.getMessage());
		}
		
		return data;
	}
	
	
	private static JSONObject getMsDynamicsContactJson(Context context, ContactInfo contact)
	{
		JSONObject data = new JSONObject();
		
		try
		{
			data.put("FirstName", contact.firstName);
			data.put("LastName", contact.lastName);
			data.put("Description", contact.description);
			data.put("Telephone1", contact.number);
			// These are the same fields as the lead body except for the company key name.
			data.put("Company", contact.company);
		}
		catch ( JSONException e )
		{
			Log.e(LOG_TAG, "getMsDynamicsContactJson; E: " + e.getMessage());
		}
		
		return data;
	}
}
