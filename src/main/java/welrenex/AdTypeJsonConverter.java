/*
 * Converts a list of AdRequestParams to a JSON object holding one "types" array of per-type
 * objects and back again. AdClientSettings and AdTypesSaveTask use the static methods to persist
 * ad types in the property store, while encode and decode expose the same pair through the
 * Converter interface. Both directions must use the same keys for a saved list to load again.
 */
package welrenex;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between a list of AdRequestParams and a JSON string with one "types" array; both
 * directions throw AdClientException on a JsonException.
 */
public class AdTypeJsonConverter implements Converter {

	private static final Logger log = LoggerFactory.getLogger(AdTypeJsonConverter.class);

	public static String toJson(List<AdRequestParams> types) throws AdClientException {
		try {
			JsonObject toRet = new JsonObject();

			JsonArray adTypes = new JsonArray();

			for (AdRequestParams type : types) {
				JsonObject json = new JsonObject();

				// Getter names differ from keys: getConfig is "partnerAdSourceAccountId",
				// getAdTypes is "adTypePriority", getChance is "firstPercentage",
				// getFallbackChance is "subsequentPercentage", getExpirySeconds is
				// "refreshInterval", getGroup is "groupID".
				json.put("partnerAdSourceAccountId", type.getConfig());

				JsonArray triggers = new JsonArray();

				// Keeps the list order, which fromJson restores element by element.
				for (Integer trigger : type.getAdTypes()) {
					triggers.put(trigger);
				}

				json.put("adTypePriority", triggers);
				json.put("firstPercentage", type.getChance());
				json.put("subsequentPercentage", type.getFallbackChance());
				json.put("partnerAdSourceId", type.getPartnerAdSourceId());
				json.put("priority", type.getPriority());
				json.put("refreshInterval", type.getExpirySeconds());
				json.put("sourceTypeID", type.getSourceTypeId());
				json.put("kitkatRMEnable", type.isKitkatRmEnabled());
				json.put("triggerID", type.getTriggerId());
				json.put("groupID", type.getGroup());
				json.put("groupWeight", type.getGroupWeight());

				adTypes.put(json);
			}

			toRet.put("types", adTypes);

			return toRet.toString();
		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new AdClientException("Failed to convert");
		}
	}

	/**
	 * A JsonException from parsing or from any getter drops the partly built list and surfaces as
	 * AdClientException.
	 */
	public static List<AdRequestParams> fromJson(String jsonStr) throws AdClientException {
		List<AdRequestParams> toRet = new ArrayList<AdRequestParams>();
		try {
			JsonObject json = new JsonObject(jsonStr);

			JsonArray types = json.getJsonArray("types");

			for (int i = 0; i < types.length(); i++) {
				json = types.getJsonObject(i);

				String partnerAdSourceAccountId = json.getString("partnerAdSourceAccountId");

				JsonArray adTypePriorities = json.getJsonArray("adTypePriority");

				List<Integer> adTypes = new ArrayList<Integer>();

				for (int j = 0; j < adTypePriorities.length(); j++) {
					int curPriority = adTypePriorities.getInt(j);
					adTypes.add(curPriority);
				}

				int firstPercentage = json.getInt("firstPercentage");
				int subsequentPercentage = json.getInt("subsequentPercentage");
				int partnerAdSouceId = json.getInt("partnerAdSourceId");
				int priority = json.getInt("priority");
				int refreshInterval = json.getInt("refreshInterval");
				int sourceTypeID = json.getInt("sourceTypeID");
				boolean kitkatRMEnable = json.getBoolean("kitkatRMEnable");
				int triggerID = json.getInt("triggerID");

				// groupID and groupWeight fall back to 1 when absent, so JSON written without
				// those two keys still loads; every other key is read unconditionally.
				int groupID = 1;

				if (json.has("groupID")) {
					groupID = json.getInt("groupID");
				}
				
				int groupWeight = 1;

				if (json.has("groupWeight")) {
					groupWeight = json.getInt("groupWeight");
				}

				// The constructor takes sourceTypeID first and partnerAdSourceId second, an order
				// unlike the JSON key order above, so edits here must match the argument
				// positions.
				toRet.add(new AdRequestParams(sourceTypeID, partnerAdSouceId, partnerAdSourceAccountId, priority, refreshInterval, adTypes, triggerID, firstPercentage, subsequentPercentage, kitkatRMEnable, groupID, groupWeight));
			}

		} catch (JsonException e) {
			log.error("ERROR:", e);
			throw new AdClientException("Failed to convert");
		}

		return toRet;
	}

	@Override
	public Object encode(Object object) throws AdClientException {
		return toJson((List<AdRequestParams>) object);
	}

	@Override
	public Object decode(Object string) throws AdClientException {
		return fromJson((String) string);
	}
}
